// The files the phone offers, newest first. The list comes with the page and is kept up to date
// by the WebSocket pushes (index.html); the phone drops a file once it has been downloaded.
var downloads = (function () {
  var files = {{files}};
  var list = document.getElementById('downloads');
  var empty = document.getElementById('noDownloads');

  function sizeText(bytes) {
    var units = ['B', 'KB', 'MB', 'GB'];
    var i = 0;
    while (bytes >= 1024 && i < units.length - 1) { bytes /= 1024; i++; }
    return (Math.round(bytes * 100) / 100) + units[i];
  }

  function update() {
    empty.style.display = list.children.length ? 'none' : '';
  }

  function add(file) {
    if (document.getElementById('f_' + file.fileId)) return;
    var row = document.createElement('li');
    row.id = 'f_' + file.fileId;
    var link = document.createElement('a');
    link.href = '/download?fileId=' + encodeURIComponent(file.fileId);
    link.download = file.name;
    link.textContent = file.name;
    link.onclick = function () { setTimeout(function () { remove(file.fileId); }, 1000); };
    row.appendChild(link);
    row.appendChild(document.createTextNode(' ' + sizeText(file.size)));
    list.insertBefore(row, list.firstChild);
    update();
  }

  function remove(fileId) {
    var row = document.getElementById('f_' + fileId);
    if (row) row.parentNode.removeChild(row);
    update();
  }

  for (var i = files.length - 1; i >= 0; i--) add(files[i]);
  update();
  return {add: add, remove: remove};
})();
