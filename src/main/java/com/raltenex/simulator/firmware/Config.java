/*
 * A final class with a private constructor, so it can never be instantiated.
 */
package com.raltenex.simulator.firmware;

final public class Config {
  private Config(){}
}
