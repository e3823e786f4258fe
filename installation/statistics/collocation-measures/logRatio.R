# Log ratio: log2((O11 / R1) / (O21 / R2)), a zero O11 or O21 counted as 0.5
# input: 3x3 observed frequencies with the totals in row and column 3: O11 = input[1, 1], R1 = input[1, 3], C1 = input[3, 1], N = input[3, 3]
calculate <- function(input) {
    log2((max(input[1, 1], 0.5) / input[1, 3]) / (max(input[2, 1], 0.5) / input[2, 3]))
}
