var hello = {
	greet: function(name) {
		return "Hello, " + name + "!";
	}
};
