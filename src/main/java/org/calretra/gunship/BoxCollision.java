/*
 * Pushes two overlapping oriented boxes apart using the separating-axis test over 15 axes: the
 * three face normals of each box and the nine cross products of their axes. collide reads each
 * body's center, axes and half extents, then finds the axis of least penetration and a contact
 * point. It pushes both bodies apart through onBulletHit with isDry true, then re-runs their
 * constraints. It repeats for at most 20 pushes, rereading center and axes each round because the
 * pushes move them. All working vectors are static fields, so each call overwrites the previous
 * call's results.
 */
package org.calretra.gunship;

import android.util.FloatMath;

public final class BoxCollision {
	/**
	 * Set at the start of every round from getAxes; these are the bodies' own arrays.
	 */
	static float axesA[][];
	static float axesB[][];
	/**
	 * Half extents, read once per call since box sizes do not change inside collide.
	 */
	static final float extentA[] = new float[3];
	static final float extentB[] = new float[3];
	/**
	 * Collision axis, scaled to the penetration depth and later rescaled for each body's push.
	 */
	static final float axis[] = new float[3];
	static final float contactPoint[] = new float[3];
	/**
	 * centerA − centerB, pointing from B toward A.
	 */
	static final float delta[] = new float[3];
	/**
	 * delta expressed in A's axes.
	 */
	static final float projections[] = new float[3];
	/**
	 * dotMatrix[i][j] = a_i · b_j, B's axes in A's frame; for orthonormal axes this is a rotation
	 * matrix.
	 */
	static final float dotMatrix[][] = new float[3][3];
	
	/**
	 * Turns overlap n, measured along an unnormalized cross-product axis, into a distance by
	 * dividing by that axis's length sqrt(b² + c²). With b = 0.3 and c = 0.4 the length is 0.5 and
	 * n doubles. Parallel edges make both 0, the result is +Infinity, and that axis never wins the
	 * minimum.
	 */
	private static float projectionRatio(float a, float b, float c) {
		return a / FloatMath.sqrt(b*b + c*c);
	}

	/**
	 * Tests for collision between arbitrary, potentially rotated Boxes.
	 * While the boxes overlap, they are pushed apart along the axis of
	 * least penetration, each by its share of the combined mass, for at
	 * most 20 rounds.
	 * The computation involves determining whether or not
	 * each of the 15 axes give overlap between the two objects.  The axes
	 * given are the normals to faces a0, a1, a2, b0, b1, b2, and the 9
	 * cross products between these pairs. 
	 */
	static final void collide(PhysicsBody bodyA, PhysicsBody bodyB) {
		// Counts pushes, not rounds: a round that finds no overlap ends the loop before
		// decrementing.
		final int collisionLimit = 20;
		int collisionCount = collisionLimit;
		
		// Extents are read only here; bodies report half sizes, as BoxBody.getHalfExtents does.
		bodyA.getHalfExtents(extentA);
		bodyB.getHalfExtents(extentB);
		
		// the collision axis (normal) and contact point
		while (collisionCount > 0) {
			// Reread each round because onBulletHit and satisfyConstraints below move the
			// particles and recompute center and axes.
			axesA = bodyA.getAxes();
			final float extA[] = extentA; 
			final float centerA[] = bodyA.getCenter();
			final float[][] axesA = BoxCollision.axesA;
			
			final float extB[] = extentB;
			final float centerB[] = bodyB.getCenter();
			final float[][] axesB = BoxCollision.axesB = bodyB.getAxes();
			
			final float axis[] = BoxCollision.axis;
			final float contactPoint[] = BoxCollision.contactPoint;
							
			// compute "center delta"
			VectorMath.subtract3(centerA, centerB, delta);
		
			// get axis projections of the center delta
			projections[0] = VectorMath.dot3(delta, axesA[0]);
			projections[1] = VectorMath.dot3(delta, axesA[1]);
			projections[2] = VectorMath.dot3(delta, axesA[2]);
	
			// initialize depth
			float depth = Float.POSITIVE_INFINITY;
			// Index of the axis with the least depth so far: 0 to 2 are A's faces, 3 to 5 B's
			// faces, 6 to 14 the cross products.
			int edge = 0;
	
			// compute dotMatrix[][]
			for (int i=0; i<3; i++)
				for (int j=0; j<3; j++)
					dotMatrix[i][j] = VectorMath.dot3(axesA[i], axesB[j]);
	
			// Each test either clears collision, which skips every later test, or nests the next
			// test, so collision ends true only if all 15 axes overlap.
			boolean collision = true;
						
			// test normal a0
			float s = extA[0] + (
					extB[0] * Math.abs(dotMatrix[0][0]) +
					extB[1] * Math.abs(dotMatrix[0][1]) +
					extB[2] * Math.abs(dotMatrix[0][2]) );
			// s is A's half extent plus B's projected radius on a0, and n = s − |delta·a0| is the
			// overlap. Two aligned cubes with half extents 0.5 and centers 0.8 apart along a0 give
			// s = 1 and n = 0.2.
			float ap0 = Math.abs( projections[0] );
			float n = s - ap0;
	
			// no overlap means this axis separates the boxes
			if( n <= 0.0f ) collision = false;
			else {
				// n is the degree to which this axis constitutes collision
				if( n < depth ) { edge = 0; depth = n; }
		
				// test normal a1
				s = extA[1] + (
						extB[0] * Math.abs(dotMatrix[1][0]) +
						extB[1] * Math.abs(dotMatrix[1][1]) +
						extB[2] * Math.abs(dotMatrix[1][2]) );
				float ap1 = Math.abs( projections[1] );
				n = s - ap1;
	
				// no overlap, no collision
				if( n <= 0.0f ) collision = false;
				else {
					if( n < depth ) { edge = 1; depth = n; }
		
					// test normal a2
					s = extA[2] + (
							extB[0] * Math.abs(dotMatrix[2][0]) +
							extB[1] * Math.abs(dotMatrix[2][1]) +
							extB[2] * Math.abs(dotMatrix[2][2]) );
					float ap2 = Math.abs( projections[2] );
					n = s - ap2;
			
					// no overlap, no collison
					if( n <= 0.0f ) collision = false;
					else {
						if( n < depth ) { edge = 2; depth = n; }
			
						// test normal b0
						s = extB[0] + (
								extA[0] * Math.abs(dotMatrix[0][0]) +
								extA[1] * Math.abs(dotMatrix[1][0]) +
								extA[2] * Math.abs(dotMatrix[2][0]) );
						// delta projected onto b0, rebuilt from its A-frame coordinates through a
						// column of dotMatrix.
						float bp0 = Math.abs(
								projections[0] * dotMatrix[0][0] +
								projections[1] * dotMatrix[1][0] +
								projections[2] * dotMatrix[2][0]);
						n = s - bp0;
				
						// no overlap, no collision
						if( n <= 0.0f ) collision = false;
						else {
							if( n < depth ) { edge = 3; depth = n; }
				
							// test normal b1
							s = extB[1] + (
									extA[0] * Math.abs(dotMatrix[0][1]) +
									extA[1] * Math.abs(dotMatrix[1][1]) +
									extA[2] * Math.abs(dotMatrix[2][1]) );
							float bp1 = Math.abs(
									projections[0] * dotMatrix[0][1] +
									projections[1] * dotMatrix[1][1] +
									projections[2] * dotMatrix[2][1]);
							n = s - bp1;
					
							// no overlap, no collision
							if( n <= 0.0f ) collision = false;
							else {    
								if( n < depth ) { edge = 4; depth = n; }
					
								// test normal b2
								s = extB[2] + (
										extA[0] * Math.abs(dotMatrix[0][2]) +
										extA[1] * Math.abs(dotMatrix[1][2]) +
										extA[2] * Math.abs(dotMatrix[2][2]) );
								float bp2 = Math.abs(
										projections[0] * dotMatrix[0][2] +
										projections[1] * dotMatrix[1][2] +
										projections[2] * dotMatrix[2][2]);
								n = s - bp2;
						
								// no overlap, no collision
								if( n <= 0.0f ) collision = false;
								else {
									if( n < depth ) { edge = 5; depth = n; }
						
									// test axis a0 X b0
									s = extA[1] * Math.abs(dotMatrix[2][0]) + 
										extA[2] * Math.abs(dotMatrix[1][0]) + 
										(extB[1] * Math.abs(dotMatrix[0][2]) + 
										extB[2] * Math.abs(dotMatrix[0][1]));
									// Projection of delta on a0 × b0 without building the axis: in
									// A's frame that axis is (0, −a2·b0, a1·b0), hence the two
									// products. The result is in units of the axis's length, which
									// projectionRatio removes.
									float op0 = Math.abs(
											projections[2]*dotMatrix[1][0] - 
											projections[1]*dotMatrix[2][0]);
									
									
									n = s - op0;
							
									// no overlap, no collision
									if( n <= 0.0f ) collision = false;
									else {
										// Face axes compare raw n with depth; cross axes compare
										// the rescaled len, so every candidate is a true distance.
										float len = projectionRatio(n, dotMatrix[1][0], dotMatrix[2][0]);

										if( len < depth ) { edge = 6; depth = len; }
							
										// test axis a0 X b1
										s = extA[1] * Math.abs(dotMatrix[2][1]) + 
											extA[2] * Math.abs(dotMatrix[1][1]) + 
											(extB[0] * Math.abs(dotMatrix[0][2]) + 
											extB[2] * Math.abs(dotMatrix[0][0]));
										float op1 = Math.abs(
												projections[2]*dotMatrix[1][1] - 
												projections[1]*dotMatrix[2][1]);
										n = s - op1;
								
										// no overlap, no collision
										if( n <= 0.0f ) collision = false;
										else {
											len = projectionRatio(n, dotMatrix[1][1], dotMatrix[2][1]);
								
											if( len < depth ) { edge = 7; depth = len; }
								
											// test axis a0 X b2
											s = extA[1] * Math.abs(dotMatrix[2][2]) +
												extA[2] * Math.abs(dotMatrix[1][2]) + 
												(extB[0] * Math.abs(dotMatrix[0][1]) + 
												extB[1] * Math.abs(dotMatrix[0][0]));
											float op2 = Math.abs(
													projections[2]*dotMatrix[1][2] - 
													projections[1]*dotMatrix[2][2]);
											n = s - op2;
									
											// no overlap, no collision
											if( n <= 0.0f ) collision = false;
											else {
												len = projectionRatio(n, dotMatrix[1][2], dotMatrix[2][2]);
									
												if( len < depth ) { edge = 8; depth = len; }
									
												// test axis a1 X b0
												s = extA[0] * Math.abs(dotMatrix[2][0]) + 
													extA[2] * Math.abs(dotMatrix[0][0]) + 
													(extB[1] * Math.abs(dotMatrix[1][2]) + 
													extB[2] * Math.abs(dotMatrix[1][1]));
												float op3 = Math.abs(
														projections[0]*dotMatrix[2][0] - 
														projections[2]*dotMatrix[0][0]);
												
												n = s - op3;
										
												// no overlap, no collision
												if( n <= 0.0f ) collision = false;
												else {
													len = projectionRatio(n, dotMatrix[2][0], dotMatrix[0][0]);
										
													if( len < depth ) { edge = 9; depth = len; }
										
													// test axis a1 X b1
													s = extA[0] * Math.abs(dotMatrix[2][1]) + 
														extA[2] * Math.abs(dotMatrix[0][1])	+ 
														(extB[0] * Math.abs(dotMatrix[1][2])	+ 
														extB[2] * Math.abs(dotMatrix[1][0]));
													float op4 = Math.abs(
															projections[0]*dotMatrix[2][1] - 
															projections[2]*dotMatrix[0][1]);
													n = s - op4;
											
													// no overlap, no collision
													if( n <= 0.0f ) collision = false;
													else {
														len = projectionRatio(n, dotMatrix[2][1], dotMatrix[0][1]);
											
														if( len < depth ) { edge = 10; depth = len; }
											
														// test axis a1 X b2
														s = extA[0] * Math.abs(dotMatrix[2][2]) + 
															extA[2] * Math.abs(dotMatrix[0][2]) + 
															(extB[0] * Math.abs(dotMatrix[1][1]) + 
															extB[1] * Math.abs(dotMatrix[1][0]));
														float op5 = Math.abs(
																projections[0]*dotMatrix[2][2] - 
																projections[2]*dotMatrix[0][2]);
														n = s - op5;
												
														// no overlap, no collision
														if( n <= 0.0f ) collision = false;
														else {
															len = projectionRatio(n, dotMatrix[2][2], dotMatrix[0][2]);
												
															if( len < depth ) { edge = 11; depth = len; }
												
															// test axis a2 X b0
															s = extA[0] * Math.abs(dotMatrix[1][0]) + 
																extA[1] * Math.abs(dotMatrix[0][0]) + 
																(extB[1] * Math.abs(dotMatrix[2][2]) + 
																extB[2] * Math.abs(dotMatrix[2][1]));
															float op6 = Math.abs(
																	projections[1]*dotMatrix[0][0] - 
																	projections[0]*dotMatrix[1][0]);
															n = s - op6;
													
															// no overlap, no collision
															if( n <= 0.0f ) collision = false;
															else {
																len = projectionRatio(n, dotMatrix[0][0], dotMatrix[1][0]);
													
																if( len < depth ) { edge = 12; depth = len; }
													
																// test axis a2 X b1
																s = extA[0] * Math.abs(dotMatrix[1][1]) + 
																	extA[1] * Math.abs(dotMatrix[0][1]) + 
																	(extB[0] * Math.abs(dotMatrix[2][2]) + 
																	extB[2] * Math.abs(dotMatrix[2][0]));
																float op7 = Math.abs(
																		projections[1]*dotMatrix[0][1] - 
																		projections[0]*dotMatrix[1][1]);
																n = s - op7;
														
																// no overlap, no collision
																if( n <= 0.0f ) collision = false;
																else {
																	len = projectionRatio(n, dotMatrix[0][1], dotMatrix[1][1]);
														
																	if( len < depth ) { edge = 13; depth = len; }
														
																	// test axis a2 X b2
																	s = extA[0] * Math.abs(dotMatrix[1][2]) + 
																		extA[1] * Math.abs(dotMatrix[0][2]) + 
																		(extB[0] * Math.abs(dotMatrix[2][1]) + 
																		extB[1] * Math.abs(dotMatrix[2][0]));
																	float op8 = Math.abs(
																			projections[1]*dotMatrix[0][2] - 
																			projections[0]*dotMatrix[1][2]);
																	n = s - op8;
															
																	// no overlap, no collision
																	if( n <= 0.0f ) collision = false;
																	else {
																		len = projectionRatio(n, dotMatrix[0][2], dotMatrix[1][2]);
															    
																		if( len < depth ) { edge = 14; depth = len; }															   

																		// no separating hyperplane found so build collision axis
																		switch( edge ) {
																			case 0:
																			case 1:
																			case 2:
																				// Face case: the collision axis is the winning box's
																				// own unit axis.
																				VectorMath.copy3(axesA[edge], axis);
																				break;
																			case 3:
																			case 4:
																			case 5:
																				VectorMath.copy3(axesB[edge - 3], axis);
																				break;
																			default:
																				// Edge case: edge 10 gives i = (10 − 6) / 3 = 1 and
																				// j = (10 − 6) % 3 = 1, so a1 × b1. It is normalized
																				// because the two axes are generally not
																				// perpendicular.
																				VectorMath.cross3(
																						axesA[(edge-6)/3], 
																						axesB[(edge - 6) % 3], 
																						axis);
																				VectorMath.normalize3(axis);
																		}

																		// scale collision axis so that magnitude is depth
																		// and it points from b towards a
																		if( VectorMath.dot3(delta, axis) > 0 )
																			VectorMath.scale3D(axis, depth);
																		else
																			VectorMath.scale3D(axis, -depth);
														
																		// compute contact point																	
																		switch( edge ){																															
																			case 0:
																			case 1:
																			case 2:
																				// An A face yields a corner of B from clipToFace; a
																				// B face yields a corner of A.
																				clipToFace(axis, true, centerB, axesB, extB, contactPoint);
																			    break;
																			case 3:
																			case 4:
																			case 5:
																				clipToFace(axis, false, centerA, axesA, extA, contactPoint);
																			    break;
																			default:
																				final float[]	c = delta;
																				final float[][] a = axesA;
																				final float[]	e = extentA;
																				final int		i = (edge - 6) / 3;
																				final float[][] b = axesB;
																				final float[]	v = extentB;
																				final int		j = (edge - 6) % 3;

																				final float[]	aI = scratchA;
																				final float[]	bJ = scratchB;
																				// aI starts at A's center and moves by the half
																				// extent along each axis other than i, toward the
																				// side delta points to on that axis, ending on an
																				// edge of A parallel to a_i. bJ does the same on B
																				// with the opposite sign. An axis perpendicular to
																				// delta gets signum 0 and no shift.
																				VectorMath.copy3(centerA, aI);
																				for( int k = 0; k < 3; ++k )
																					if( k != i ) {
																						float sgn = Math.signum(VectorMath.dot3(c, a[k]));
																						VectorMath.addScaled3D(aI, a[k], sgn*e[k]);
																					}

																				VectorMath.copy3(centerB, bJ);
																				for( int k = 0; k < 3; ++k )
																					if( k != j ) {
																						float sgn = -1 * Math.signum(VectorMath.dot3(c, b[k]));
																						VectorMath.addScaled3D(bJ, b[k], sgn*v[k]);
																					}

																				float[] aX = a[i];
																				float[] bX = b[j];																				
																				// contactPoint briefly holds bJ − aI, the offset
																				// between the two edges, before it is overwritten
																				// with the result.
																				VectorMath.subtract3(bJ, aI, contactPoint);

																				float ddot00 = VectorMath.dot3(aX, aX);
																				float ddot11 = VectorMath.dot3(bX, bX);
																				float ddot01 = VectorMath.dot3(aX, bX);
																				float ddot0X = VectorMath.dot3(aX, contactPoint);
																				float ddot1X = VectorMath.dot3(bX, contactPoint);

																				// closest point on the edge of a to the edge of b
																				float denom = ddot00 * ddot11 - ddot01 * ddot01;
																				// denom is zero when the two edges are parallel;
																				// then aI itself becomes the contact point.
																				if( denom == 0 )
																					VectorMath.copy3(aI, contactPoint);
																				else {
																					// s1 is the parameter along aX from aI, built from
																					// the dot products above, giving contactPoint = aI +
																					// s1·aX.
																					float s1 = (ddot1X*ddot01-ddot0X*ddot11)/denom;																				    

																					VectorMath.addScaledFrom(aI, aX, s1, contactPoint);
																				}
																				break;
																			}
																		} 
																	}
																}
															}
														}
													}
												}
											}
										}
							   		}
							    }
						   }
					    }
				    }				
	       	   } // *** end of separating axes tests ***

			   // Stops when no overlap is found or the push would be shorter than 0.005 (0.000025
			   // squared); a depth of 0.004 gives 0.000016 and ends the loop.
			   if (!collision || VectorMath.squaredLength3(BoxCollision.axis) < 0.000025f)
				   break;
				
			   // move the boxes apart, each by its share of the combined mass
			   collisionCount--;
			   // A gets −weight × axis, and the next rescale turns that into (1 − weight) × axis
			   // for B, so the lighter body moves more. With masses 40 and 10, weight is 0.2: A
			   // gets −0.2 × axis and B gets 0.8 × axis.
			   float weight = bodyB.getMass() / (bodyA.getMass() + bodyB.getMass());
			   VectorMath.scale3D(BoxCollision.axis, -weight);
			   // isDry true also damps each particle's motion perpendicular to the axis inside
			   // onBulletHit.
			   bodyA.onBulletHit(BoxCollision.axis, BoxCollision.contactPoint, true);
			   VectorMath.scale3D(BoxCollision.axis, -1f * (1f - weight)/weight);
			   bodyB.onBulletHit(BoxCollision.axis, BoxCollision.contactPoint, true);
			   // Ground collision is on only when the body's class is exactly BoxBody, not a
			   // subclass or another body type.
			   bodyA.satisfyConstraints(2, (bodyA.getClass() == BoxBody.class));
			   bodyB.satisfyConstraints(2, (bodyB.getClass() == BoxBody.class));
 		}	   	   
	}
	
	final static float scratchC[] = new float[3];
	/**
	 * Hold the edge points aI and bJ of the edge-to-edge contact.
	 */
	final static float scratchA[] = new float[3];
	final static float scratchB[] = new float[3];
	
	/**
	 * Writes into pt a corner of the box given by center, axes and half sizes; each axis adds
	 * ±size by the sign of its dot product with the collision axis.
	 */
	private static void clipToFace( final float axis[], final boolean onBodyA, final float[] center, 
			final float[][] axes, final float size[], final float pt[] ) {
		float A0,A1,A2;
		// corner of the box lying along (or against) the collision axis
		A0 = Math.signum( VectorMath.dot3(axes[0], axis ));
		A1 = Math.signum( VectorMath.dot3(axes[1], axis ));
		A2 = Math.signum( VectorMath.dot3(axes[2], axis ));
		// mul flips every sign when onBodyA is true, the case collide uses for A-face contacts on
		// box B. A zero signum leaves that axis at the center, so pt lands on an edge or face
		// midpoint.
		final float mul = onBodyA ? -1f : 1f;
		
		VectorMath.addScaledFrom(center, axes[0], A0*(size[0] * (mul)), pt);
		VectorMath.addScaledFrom(pt, axes[1], A1*(size[1] * (mul)), pt);
		VectorMath.addScaledFrom(pt, axes[2], A2*(size[2] * (mul)), pt);
	}
}
