<html><body><h1>practica5</h1></body></html>
