# % Association: 100 * O11 / C1, the percentage of the collocate's occurrences that are near the node (the original formula is not known; this one is a guess from the label)
# input: 3x3 observed frequencies with the totals in row and column 3: O11 = input[1, 1], R1 = input[1, 3], C1 = input[3, 1], N = input[3, 3]
calculate <- function(input) {
    100 * input[1, 1] / input[3, 1]
}
