// Stand-in for Firebase Storage's upload metadata, which no served package gives here: the
// create screens' upload callbacks name it, and nothing reads it.
package com.google.firebase.storage

class StorageMetadata
