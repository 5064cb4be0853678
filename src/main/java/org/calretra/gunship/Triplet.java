/*
 * Plain mutable holder of three int fields; no methods.
 */
package org.calretra.gunship;

final class Triplet
{
    int first;
    int second;
    int third;
}
