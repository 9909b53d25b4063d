!start.

+!start <- jason.launcher; +ready; !go(1).

// the two plans for go differ in their context: only the second is applicable while ready holds
@far +!go(N) : N > 1 <- .print("too far to go").
@near +!go(N) : ready <- -ready; move(N,2).

// the default environment implements no action, so move fails
-!go(N) <- .print("move(", N, ",2) failed in the default environment").
