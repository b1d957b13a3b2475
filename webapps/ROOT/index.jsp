<html><body><h1>ROOT</h1></body></html>
