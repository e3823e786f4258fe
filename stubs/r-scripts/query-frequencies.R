# The frequency of each query in the result tables of the Wizard's Data tab: KWIC and GraphColl tables hold one query
# each, a Text table the frequencies of all its queries, a Words table a Frequency column for its terms.
queries <- character()
frequencies <- numeric()
for (table in tables) {
    if (!is.null(attr(table, "query"))) {
        queries <- c(queries, as.character(attr(table, "query")))
        frequencies <- c(frequencies, attr(table, "frequency"))
    } else if (!is.null(attr(table, "frequencies"))) {
        queries <- c(queries, as.character(attr(table, "queries")))
        frequencies <- c(frequencies, attr(table, "frequencies"))
    } else if ("Frequency" %in% names(table)) {
        queries <- c(queries, as.character(table[[1]]))
        frequencies <- c(frequencies, table$Frequency)
    }
}
result <- data.frame(query = queries, frequency = frequencies)
print(result)
barplot(result$frequency, names.arg = result$query, main = "Query frequencies", ylab = "Frequency")
