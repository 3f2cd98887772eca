# Sourced by the embedded R console when it starts (RInteractive.init).
# The helpers are kept in an attached environment, so they stay out of ls()
# and out of the saved workspace.
if ("TRAD" %in% search()) detach("TRAD")
local({
  # Changes R's working directory to the program's work directory.
  Setwd <- function(dir) {
    setwd(dir)
    invisible(getwd())
  }
}, envir = attach(NULL, name = "TRAD"))
