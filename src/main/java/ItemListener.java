class ItemListener {}
