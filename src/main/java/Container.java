class Container {}
