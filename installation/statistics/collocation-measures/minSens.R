# Min. sensitivity: min(O11 / C1, O11 / R1)
# input: 3x3 observed frequencies with the totals in row and column 3: O11 = input[1, 1], R1 = input[1, 3], C1 = input[3, 1], N = input[3, 3]
calculate <- function(input) {
    min(input[1, 1] / input[3, 1], input[1, 1] / input[1, 3])
}
