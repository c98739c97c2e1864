placeholder: the JavaScript app checks the manifest signature
