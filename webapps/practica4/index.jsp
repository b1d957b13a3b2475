<html><body><h1>practica4</h1></body></html>
