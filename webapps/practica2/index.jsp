<html><body><h1>practica2</h1></body></html>
