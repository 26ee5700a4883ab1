// Stand-in for the outside native library "NativeImageProcessor", which PreviewActivity loads
// and whose members it never calls. This builds an empty library of that name so that the load
// succeeds.
