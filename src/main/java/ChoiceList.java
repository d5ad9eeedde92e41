class ChoiceList {}
