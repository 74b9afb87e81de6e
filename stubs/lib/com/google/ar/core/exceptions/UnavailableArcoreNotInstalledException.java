// Stand-in for ARCore (the served library needs its host app and a camera): a session whose
// frames carry the poses that a run or a test feeds with Session.feed.
package com.google.ar.core.exceptions;

public class UnavailableArcoreNotInstalledException extends Exception {
}
