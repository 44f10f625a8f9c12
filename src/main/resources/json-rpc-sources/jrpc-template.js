// JSON-RPC client: every generated function calls JSONRPC.__invoke and returns what it returns.
var JSONRPC = {};

JSONRPC.__id = 0;

// Posts the call to /jsonrpc/rpc and hands the answer's result and error to callback(result, error).
JSONRPC.__invoke = function(method, params, callback){
	var request = new XMLHttpRequest();
	request.open("POST", "/jsonrpc/rpc", true);
	request.setRequestHeader("Content-Type", "application/json");
	request.onreadystatechange = function(){
		if (request.readyState !== 4)
			return;
		var answer;
		try {
			answer = JSON.parse(request.responseText);
		} catch (e) {
			answer = {error: {code: request.status, message: request.statusText || "No answer"}};
		}
		if (callback)
			callback(answer.result, answer.error);
	};
	request.send(JSON.stringify({"method": method, "params": params, "id": ++JSONRPC.__id}));
	return request;
};
