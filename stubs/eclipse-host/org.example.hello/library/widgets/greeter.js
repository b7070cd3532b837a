hello.Greeter = function(node) {
	this.node = node;
};
hello.Greeter.prototype.show = function(name) {
	this.node.textContent = hello.greet(name);
};
