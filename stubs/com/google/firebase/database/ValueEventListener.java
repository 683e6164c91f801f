// Stand-in for Firebase Database's ValueEventListener (Firebase's database server is not rebuilt):
// the answer to a read.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
