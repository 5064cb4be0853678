/*
 * Streams vertex and index data from direct NIO buffers into OpenGL ES 2.0 buffer objects that are
 * refilled with GL_STREAM_DRAW. allocate must run first with a GL context current, because it
 * creates both GL buffers and their first storage. upload replaces all data in one call. The
 * ensure methods grow the client buffers while keeping what is already written, and setVertexCount
 * and setIndexCount push new data to GL. vertexBytes and indexBytes track the GL storage sizes,
 * which only grow.
 */
package org.calretra.gunship;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class VertexBuffer extends TerrainChunk {

	static boolean initialized;
    int indexBytes;
    int vertexBytes;
    
    public VertexBuffer() {
    	super();
    	indexBytes = 0;
    	vertexBytes = 0;
    	dynamic = true;
    }
    
    public final void allocate(boolean colored, boolean textured, int primitive, int indexCapacity, int vertexFloatCount)
    {	
    	super.setFormat(1, colored, textured, false);
    	super.setPrimitive(2, primitive);

      float[][] vertexData = new float[1][getVertexSize()];
      short[][] indexData = new short[1][2];
      setData(vertexData, indexData);

      // Deletes the old GL buffers when allocate runs again on an object that already holds one.
      if ((this.vertexBufferId != -1) && (GLES20.glIsBuffer(this.vertexBufferId))) {
        deleteBuffers();
      }

      int[] bufferHandle = { -1 };
      GLES20.glGenBuffers(1, bufferHandle, 0);
      vertexBufferId = bufferHandle[0];

      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBufferId);
      // Floats take 4 bytes and shorts 2, so the pool's 2048 floats and 1024 indices give 8192 and
      // 2048 bytes.
      vertexBytes = (4 * vertexFloatCount);
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBytes, null, GLES20.GL_STREAM_DRAW);
    	
      int[] indexHandle = { -1 };
      GLES20.glGenBuffers(1, indexHandle, 0);
      this.indexBufferId = indexHandle[0];

      GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
      indexBytes =(2 * indexCapacity);
      GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBytes, null, GLES20.GL_STREAM_DRAW);

      vertexBuffer.position(0);
      indexBuffer.position(0);
  }
    
  public final void upload(float[][] vertexData, short[][] indexData, int count, int rows)
  {
    if ((vertexStride * count / 4) > vertexBuffer.limit()) {
      // Growth adds 30 percent plus one, so 100 vertices reserve room for 131.
      setVertexCapacity((int)(count * 1.3F) + 1);
      vertexBuffer = ByteBuffer.allocateDirect(getVertexDataSize()).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    if (indexData[0].length * rows > indexBuffer.limit()) {
      setIndexCapacity((int)(indexData[0].length * rows * 1.3F) + 1);
      indexBuffer = ByteBuffer.allocateDirect(getIndexDataSize()).order(ByteOrder.nativeOrder()).asShortBuffer();
    }

    vertexCount = count;
    // Assumes every index row has the length of row 0.
    indexCount = (indexData[0].length * rows);
    vertexBuffer.position(0);
    indexBuffer.position(0);

    int j = 0;
    while (j < count)
    {
      vertexBuffer.put(vertexData[j]);
      ++j;
    }
    
    j = 0;
    while (j < rows)
    {
      indexBuffer.put(indexData[j]);
      ++j;
    }

    vertexBuffer.position(0);
    indexBuffer.position(0);

    uploadVertices();
    uploadIndices();
  }
  
  public final void ensureIndexCapacity(int count)
  {
    if (indexBuffer.remaining() < count) {
      // New capacity is the old one plus the request plus half the old one, capped at 1000; e.g.
      // 1024 shorts needing 50 grow to 1024 + 50 + 512 = 1586.
      count = indexBuffer.capacity() + count + Math.min((int)(indexBuffer.capacity() * 0.5F), 1000);
      ShortBuffer oldBuffer = indexBuffer;
      indexBuffer = ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder()).asShortBuffer();

      if (indexBytes < count * 2) {
        indexBytes = (count * 2);
      }

      indexBuffer.position(0);
      // Copies only the part written so far, leaving the new buffer positioned just after it so
      // writing continues where it stopped.
      oldBuffer.limit(oldBuffer.position());
      oldBuffer.position(0);
      indexBuffer.put(oldBuffer);
    }
  }

  public final void ensureVertexCapacity(int count)
  {
    if (vertexBuffer.remaining() < count) {
      // Same growth rule as for indices but converted to bytes; e.g. 2048 floats needing 10 give
      // (2048 + 10 + 1000) * 4 = 12232.
      count = (vertexBuffer.capacity() + count + Math.min((int)(vertexBuffer.capacity() * 0.5F), 1000)) * 4;
      FloatBuffer oldBuffer = vertexBuffer;
      vertexBuffer = ByteBuffer.allocateDirect(count).order(ByteOrder.nativeOrder()).asFloatBuffer();

      if (vertexBytes < count) {
        vertexBytes = count;
      }

      vertexBuffer.position(0);
      oldBuffer.limit(oldBuffer.position());
      oldBuffer.position(0);
      vertexBuffer.put(oldBuffer);
    }
  }

  protected final void setVertexCount(int count)
  {
    vertexCount = count;
    uploadVertices();
  }

  protected final void setIndexCount(int count)
  {
    indexCount = count;
    uploadIndices();
  }
  
  protected final void updateCounts()
  {
    // The vertex capacity becomes the number of whole vertices written so far.
    setVertexCapacity(vertexBuffer.position() / getVertexSize());
    setIndexCapacity(indexBuffer.position());
  }

  protected final void uploadVertices()
  {
    vertexBuffer.position(0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
    // Re-specifies the store with null data before every write; if the client data has outgrown
    // it, the store is enlarged, so it never shrinks.
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBytes, null, GLES20.GL_STREAM_DRAW);

    if (vertexBytes < getVertexDataSize())
    {
      vertexBytes = getVertexDataSize();
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBytes, null, GLES20.GL_STREAM_DRAW);
    }

    // Sends getVertexDataSize bytes from position 0, which is the whole client capacity rather
    // than only vertexCount vertices.
    GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, getVertexDataSize(), vertexBuffer);
  }

  protected final void uploadIndices()
  {
    indexBuffer.position(0);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBytes, null, GLES20.GL_STREAM_DRAW);

    if (indexBytes < getIndexDataSize()) {
      indexBytes = getIndexDataSize();
      GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBytes, null, GLES20.GL_STREAM_DRAW);
    }

    GLES20.glBufferSubData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0, getIndexDataSize(), indexBuffer);
  }
}
