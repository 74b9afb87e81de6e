package com.google.firebase.storage;

/**
 * Stand-in for Firebase Storage (not served here): the bucket is the folder that the system
 * property "firebase.storage.dir" names. Only the members the app calls.
 */
public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
