// Sends the chosen files to POST /upload in chunks, one after the other; the phone joins the
// chunks of a file once all of them have arrived.
(function () {
  var CHUNK_SIZE = {{chunkSize}};
  var DONE = {{web_upload_done}};
  var FAILED = {{web_upload_failed}};
  var input = document.getElementById('files');
  var list = document.getElementById('uploads');

  function uploadFile(file) {
    var fileId = file.size + '_' + file.lastModified + '_' + Date.now();
    var count = Math.max(1, Math.ceil(file.size / CHUNK_SIZE));
    var row = document.createElement('li');
    row.textContent = file.name + ' 0%';
    list.insertBefore(row, list.firstChild);

    function send(index) {
      if (index >= count) {
        row.textContent = file.name + ' ' + DONE;
        return Promise.resolve();
      }
      var start = index * CHUNK_SIZE;
      var end = Math.min(file.size, start + CHUNK_SIZE);
      var form = new FormData();
      form.append('chunkCount', count);
      form.append('chunkIndex', index);
      form.append('chunkSize', end - start);
      form.append('chunkSizeStart', start);
      form.append('fileId', fileId);
      form.append('fileName', file.name);
      form.append('fileSize', file.size);
      form.append('file', file.slice(start, end), file.name);
      return fetch('/upload', {method: 'POST', body: form}).then(function (response) {
        if (!response.ok) throw new Error('HTTP ' + response.status);
        row.textContent = file.name + ' ' + Math.floor((index + 1) * 100 / count) + '%';
        return send(index + 1);
      });
    }

    return send(0).catch(function () { row.textContent = file.name + ' ' + FAILED; });
  }

  document.getElementById('uploadBtn').onclick = function () {
    var files = Array.prototype.slice.call(input.files);
    input.value = '';
    files.reduce(function (previous, file) {
      return previous.then(function () { return uploadFile(file); });
    }, Promise.resolve());
  };
})();
