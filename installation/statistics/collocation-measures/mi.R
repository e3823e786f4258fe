# MI (mutual information): log2(O11 / E11), E11 = R1 * C1 / N
# input: 3x3 observed frequencies with the totals in row and column 3: O11 = input[1, 1], R1 = input[1, 3], C1 = input[3, 1], N = input[3, 3]
calculate <- function(input) {
    E11 <- input[1, 3] * input[3, 1] / input[3, 3]
    log2(input[1, 1] / E11)
}
