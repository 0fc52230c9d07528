/*
 * Holds one integer resource identifier as a public static constant.
 */
package app.constants;

abstract public class ResourceIds
{
    public static final int resourceId = 2130903553;
}
