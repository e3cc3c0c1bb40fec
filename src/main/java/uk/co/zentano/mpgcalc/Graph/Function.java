/*
 * Maps one double value to another, usable as a lambda.
 */
package uk.co.zentano.mpgcalc.Graph;

public interface Function {
    double apply(double value);
}
