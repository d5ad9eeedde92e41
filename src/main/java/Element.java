class Element {}
