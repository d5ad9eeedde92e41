class ChoiceItem {}
