<html><body><h1>practica1</h1></body></html>
