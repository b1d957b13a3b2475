<html><body><h1>practica3</h1></body></html>
