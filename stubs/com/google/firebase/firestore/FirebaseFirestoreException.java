// Stand-in for Cloud Firestore (not served): the error a listener may get. The in-process
// backend never fails, so it makes none.
package com.google.firebase.firestore;

/**
 * Extends Exception and carries no error code, unlike Firestore's, which extends FirebaseException
 * and has getCode().
 */
public class FirebaseFirestoreException extends Exception {
}
