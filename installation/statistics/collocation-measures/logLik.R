# Log likelihood: 2 * sum(Oij * ln(Oij / Eij)) over the four inner cells (0 * ln 0 = 0), Eij = Ri * Cj / N
# input: 3x3 observed frequencies with the totals in row and column 3: O11 = input[1, 1], R1 = input[1, 3], C1 = input[3, 1], N = input[3, 3]
calculate <- function(input) {
    O <- input[1:2, 1:2]
    E <- outer(input[1:2, 3], input[3, 1:2]) / input[3, 3]
    2 * sum(ifelse(O > 0, O * log(O / E), 0))
}
