/*
 * Stands in for the Progression server's offline print script: renderPrint(template, data) replaces each
 * {{path.to.value}} of the template with that value of the data (HTML-escaped; empty when missing), and each
 * {{#list}}...{{/list}} block with the block rendered once per element of the list (the element's values by name).
 */
function renderPrint(template, data) {
	function lookup(scope, path) {
		var value = scope;
		var names = path.split(".");
		for (var i = 0; i < names.length; i++) {
			if (value === null || value === undefined) {
				return "";
			}
			value = value[names[i]];
		}
		return value === null || value === undefined ? "" : value;
	}
	function escape(text) {
		return String(text).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;");
	}
	function render(text, scope) {
		text = text.replace(/\{\{#([\w.]+)\}\}([\s\S]*?)\{\{\/\1\}\}/g, function (all, path, block) {
			var list = lookup(scope, path);
			var out = "";
			for (var i = 0; i < list.length; i++) {
				out += render(block, list[i]);
			}
			return out;
		});
		return text.replace(/\{\{([\w.]+)\}\}/g, function (all, path) {
			return escape(lookup(scope, path));
		});
	}
	return render(template, data);
}
