// Stand-in for Nokia's CommDB error (the phone's communications database).
package com.nokia.mid.commdb;

public class CommDBException extends Exception {
}
