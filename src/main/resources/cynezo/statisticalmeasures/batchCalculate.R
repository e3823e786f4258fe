# The measure's calculate(input) for each 3x3 table of the 3x3xn array input: one value per table
batchCalculate <- function(input) {
    vapply(seq_len(dim(input)[3]), function(k) as.numeric(calculate(input[, , k])), numeric(1))
}
