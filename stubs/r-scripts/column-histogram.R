# A histogram of one numeric column of the first result table that has one: the script lists the numeric columns and
# asks for one.
numericColumnsOf <- function(table) names(table)[sapply(table, is.numeric)]
table <- Filter(function(table) length(numericColumnsOf(table)) > 0, tables)[[1]]
cat("Numeric columns:", paste(numericColumnsOf(table), collapse = ", "), "\n")
column <- readline("Which column? ")
if (!(column %in% numericColumnsOf(table))) {
    stop("No numeric column named ", column)
}
print(summary(table[[column]]))
hist(table[[column]], main = column, xlab = column)
