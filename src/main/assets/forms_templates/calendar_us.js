// Dates as month/day/year
function f2g_today() {
  var d = new Date();
  return (d.getMonth() + 1) + '/' + d.getDate() + '/' + d.getFullYear();
}
