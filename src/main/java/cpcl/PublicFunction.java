/*
 * Declares an empty class with no fields or methods, holding no behaviour of its own.
 */
package cpcl;

public class PublicFunction {
}
