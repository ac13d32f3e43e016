// Shared by the camera setting pages: the camera is reached through the app's jscalljava bridge,
// which answers each IPCamAgent call through get_resultsbyjava(ok, type, urlencoded_json).
var cam = {};
jscalljava.getQueryString().split('&').forEach(function (kv) {
    var i = kv.indexOf('=');
    if (i > 0) cam[kv.substring(0, i)] = kv.substring(i + 1); // user and pwd stay URL-encoded
});
var pending = {};

function cgi(name, params) {
    return (cam.ssl == '1' ? 'https' : 'http') + '://' + cam.host + ':' + cam.port + '/' + name
        + '.cgi?user=' + cam.user + '&pwd=' + cam.pwd + (params ? '&' + params : '');
}

function agent(type, name, params, done) {
    pending[type] = done;
    jscalljava.IPCamAgent(cgi(name, params), type);
}

function get_resultsbyjava(ok, type, message) {
    var done = pending[type];
    delete pending[type];
    if (done) done(ok == '1' ? JSON.parse(decodeURIComponent(message)) : null);
}

function show_status(text) {
    document.getElementById('status').textContent = text;
}

// One form: fields are [name, label] or [name, label, {value: label}]; read with get_params,
// written with set_params (save=1 and the page's reinit flag).
function setting_page(title, fields, reinit) {
    var html = '<h3>' + title + '</h3><table>';
    fields.forEach(function (f) {
        html += '<tr><td>' + f[1] + '</td><td>';
        if (f[2]) {
            html += '<select id="' + f[0] + '">';
            for (var v in f[2]) html += '<option value="' + v + '">' + f[2][v] + '</option>';
            html += '</select>';
        } else {
            html += '<input id="' + f[0] + '">';
        }
        html += '</td></tr>';
    });
    document.body.innerHTML = html + '</table><button id="save">Save</button> '
        + '<button onclick="jscalljava.exitWeb()">Close</button><p id="status"></p>';

    document.getElementById('save').onclick = function () {
        var params = 'save=1&' + reinit + '=1';
        fields.forEach(function (f) {
            params += '&' + f[0] + '=' + encodeURIComponent(document.getElementById(f[0]).value);
        });
        show_status('Saving…');
        agent('set', 'set_params', params, function (r) {
            show_status(r ? 'Saved' : 'Failed to save');
        });
    };

    show_status('Reading…');
    agent('get', 'get_params', fields.map(function (f) { return f[0] + '='; }).join('&'), function (r) {
        if (!r) return show_status('Failed to read the camera');
        fields.forEach(function (f) {
            var v = r[f[0]];
            if (v !== undefined) document.getElementById(f[0]).value = typeof v == 'object' ? JSON.stringify(v) : String(v);
        });
        show_status('');
    });
}
