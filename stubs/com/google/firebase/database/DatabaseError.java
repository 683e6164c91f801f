// Stand-in for Firebase Database's DatabaseError (Firebase's database server is not rebuilt): the
// error a cancelled read would give. The stand-in's reads are not cancelled, so none is made.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
