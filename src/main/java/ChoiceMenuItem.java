class ChoiceMenuItem {}
