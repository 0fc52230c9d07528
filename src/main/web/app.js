// The functions the app calls in the page.
function setLocation(lat, lng, acc, startLat, startLng) {
    document.getElementById('position').textContent = lat + ', ' + lng + ' (±' + acc + ' m), Start ' + startLat + ', ' + startLng;
}
function goNext() { history.forward(); }
function goPrevious() { history.back(); }
function toggleMenu() {
    var menu = document.getElementById('menu');
    menu.hidden = !menu.hidden;
}
