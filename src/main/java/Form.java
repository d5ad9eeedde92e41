class Form {}
