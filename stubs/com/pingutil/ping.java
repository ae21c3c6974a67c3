/* Stand-in for the ping library: main keeps one and calls nothing on it. */
package com.pingutil;

public class ping {
}
