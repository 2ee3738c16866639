// Stand-in for Nokia's CommDB access-point (IAP) table; empty on this phone.
package com.nokia.mid.commdb;

public class IAPTable extends CommsTable {
}
