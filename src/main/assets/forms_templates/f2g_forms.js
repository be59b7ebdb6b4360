// Functions that the Forms 2 Go app calls in its form templates.
// Text values travel URI-encoded; check boxes, radio buttons and options as true/false;
// drawings and images as data URIs.

var f2g_drawingPads = {};

function f2g_item(id, value, subid) {
  return '<id>' + id + '</id>' + (subid != null ? '<subid>' + subid + '</subid>' : '') + '<value>' + value + '</value>';
}

function f2g_byClass(tag, className) {
  var found = [], all = document.getElementsByTagName(tag);
  for (var i = 0; i < all.length; i++) {
    if ((' ' + all[i].className + ' ').indexOf(' ' + className + ' ') != -1) found.push(all[i]);
  }
  return found;
}

// The page's data, as the app stores it
function f2g_getFormData() {
  var groups = { f2g_text: '', f2g_checkbox: '', f2g_radio: '', f2g_textarea: '', f2g_select: '', f2g_signature: '', f2g_image: '' };
  var i, j, e;
  var inputs = document.getElementsByTagName('input');
  for (i = 0; i < inputs.length; i++) {
    e = inputs[i];
    if (!e.id) continue;
    if (e.type == 'text') groups.f2g_text += f2g_item(e.id, encodeURIComponent(e.value));
    else if (e.type == 'checkbox') groups.f2g_checkbox += f2g_item(e.id, e.checked);
    else if (e.type == 'radio') groups.f2g_radio += f2g_item(e.id, e.checked);
  }
  var textareas = document.getElementsByTagName('textarea');
  for (i = 0; i < textareas.length; i++) {
    if (textareas[i].id) groups.f2g_textarea += f2g_item(textareas[i].id, encodeURIComponent(textareas[i].value));
  }
  var selects = document.getElementsByTagName('select');
  for (i = 0; i < selects.length; i++) {
    for (j = 0; j < selects[i].options.length; j++) {
      if (selects[i].id) groups.f2g_select += f2g_item(selects[i].id, selects[i].options[j].selected, j);
    }
  }
  for (var id in f2g_drawingPads) {
    if (f2g_drawingPads[id].drawn) groups.f2g_signature += f2g_item(id, f2g_drawingPads[id].canvas.toDataURL('image/png'));
  }
  var images = f2g_byClass('div', 'f2g_image');
  for (i = 0; i < images.length; i++) {
    var img = images[i].getElementsByTagName('img')[0];
    if (img) groups.f2g_image += f2g_item(images[i].id, img.src, img.style.cssText);
  }
  var data = '<form_data>';
  for (var group in groups) data += '<' + group + '>' + groups[group] + '</' + group + '>';
  return data + '</form_data>';
}

// Turns the div into a drawing pad, showing the drawing given as a data URI
function f2g_setDrawingData(id, dataURI) {
  var div = document.getElementById(id);
  if (div == null) return;
  var canvas = document.createElement('canvas');
  canvas.width = div.clientWidth;
  canvas.height = div.clientHeight;
  while (div.hasChildNodes()) div.removeChild(div.lastChild);
  div.appendChild(canvas);
  var pad = { canvas: canvas, drawn: false };
  f2g_drawingPads[id] = pad;
  var context = canvas.getContext('2d');
  if (dataURI) {
    var img = new Image();
    img.onload = function() { context.drawImage(img, 0, 0, canvas.width, canvas.height); };
    img.src = dataURI;
    pad.drawn = true;
  }
  var drawing = false;
  function point(event) {
    var touch = event.touches ? event.touches[0] : event;
    var rect = canvas.getBoundingClientRect();
    return { x: touch.clientX - rect.left, y: touch.clientY - rect.top };
  }
  function start(event) { var p = point(event); drawing = true; context.beginPath(); context.moveTo(p.x, p.y); event.preventDefault(); }
  function move(event) { if (!drawing) return; var p = point(event); context.lineTo(p.x, p.y); context.stroke(); pad.drawn = true; event.preventDefault(); }
  function end() { drawing = false; }
  canvas.addEventListener('touchstart', start); canvas.addEventListener('touchmove', move); canvas.addEventListener('touchend', end);
  canvas.addEventListener('mousedown', start); canvas.addEventListener('mousemove', move); canvas.addEventListener('mouseup', end);
}

// Shows the image in the div, with its style
function f2g_setImageDataAndStyle(id, dataURI, style) {
  var div = document.getElementById(id);
  if (div == null) return;
  var img = document.createElement('img');
  img.src = dataURI;
  img.style.cssText = style;
  while (div.hasChildNodes()) div.removeChild(div.lastChild);
  div.appendChild(img);
  div.style.border = 'none';
}

// Puts a picked image in the div, fitted to it with its aspect ratio kept
function f2g_insertImage(id, dataURI, aspect, callback) {
  var div = document.getElementById(id);
  if (div == null) return;
  var width = div.clientWidth, height = Math.round(div.clientWidth / aspect);
  if (height > div.clientHeight) { height = div.clientHeight; width = Math.round(height * aspect); }
  f2g_setImageDataAndStyle(id, dataURI, 'width:' + width + 'px;height:' + height + 'px;');
  if (callback) callback(id);
}

// A tap on the div asks the app for an image from the gallery
function f2g_enableInsertImage(id) {
  var div = document.getElementById(id);
  if (div != null) div.onclick = function() { location.href = 'F2G_callback://cmd=F2G_insert_image&param=' + encodeURIComponent(id); };
}

function f2g_chooseContact() {
  location.href = 'F2G_callback://cmd=F2G_insert_contact&param=';
}

// Fills the client fields that the template has from the chosen contact
function f2g_setContactData(firstName, lastName, company, phone, fax, email, website, street, city, state, zip, country) {
  var values = { client_name: (firstName + ' ' + lastName).replace(/^ +| +$/g, ''), client_company: company, client_phone: phone,
    client_fax: fax, client_email: email, client_website: website, client_street: street, client_city: city,
    client_state: state, client_zip: zip, client_country: country };
  for (var id in values) {
    var control = document.getElementById(id);
    if (control != null) control.value = values[id];
  }
}

function f2g_showCurrencySymbol(show) {
  var symbols = f2g_byClass('span', 'f2g_currency');
  for (var i = 0; i < symbols.length; i++) symbols[i].style.display = show ? '' : 'none';
}

// Template editing: labels and texts become editable, and image places take pictures
function f2g_startTemplateEdit() {
  var labels = f2g_byClass('span', 'f2g_label');
  for (var i = 0; i < labels.length; i++) labels[i].contentEditable = 'true';
  var images = f2g_byClass('div', 'f2g_image');
  for (i = 0; i < images.length; i++) f2g_enableInsertImage(images[i].id);
}

// The template's customisable parts, as the app stores them
function f2g_getTemplateData() {
  var groups = { f2g_label: '', f2g_button: '', f2g_text: '', f2g_textarea: '', f2g_image: '' };
  var i, e;
  var labels = f2g_byClass('span', 'f2g_label');
  for (i = 0; i < labels.length; i++) groups.f2g_label += f2g_item(labels[i].id, encodeURIComponent(labels[i].textContent));
  var inputs = document.getElementsByTagName('input');
  for (i = 0; i < inputs.length; i++) {
    e = inputs[i];
    if (!e.id) continue;
    if (e.type == 'text') groups.f2g_text += f2g_item(e.id, encodeURIComponent(e.value));
    else if (e.type == 'button') groups.f2g_button += f2g_item(e.id, encodeURIComponent(e.value));
  }
  var textareas = document.getElementsByTagName('textarea');
  for (i = 0; i < textareas.length; i++) {
    if (textareas[i].id) groups.f2g_textarea += f2g_item(textareas[i].id, encodeURIComponent(textareas[i].value));
  }
  var images = f2g_byClass('div', 'f2g_image');
  for (i = 0; i < images.length; i++) {
    var img = images[i].getElementsByTagName('img')[0];
    if (img) groups.f2g_image += '<id>' + images[i].id + '</id><style>' + img.style.cssText + '</style><value>' + img.src + '</value>';
  }
  var data = '<template_data>';
  for (var group in groups) data += '<' + group + '>' + groups[group] + '</' + group + '>';
  return data + '</template_data>';
}
