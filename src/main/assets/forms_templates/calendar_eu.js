// Dates as day/month/year
function f2g_today() {
  var d = new Date();
  return d.getDate() + '/' + (d.getMonth() + 1) + '/' + d.getFullYear();
}
