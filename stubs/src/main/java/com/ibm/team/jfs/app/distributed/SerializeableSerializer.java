/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): values by Java serialization;
 * classes are resolved through the given class loader when read back.
 */
package com.ibm.team.jfs.app.distributed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class SerializeableSerializer<T> implements IDistributedMap.Serializer<T, byte[]> {

	private final ClassLoader classLoader;

	public SerializeableSerializer(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public byte[] serialize(T originalInput) throws DistributedOperationException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(originalInput);
			out.close();
		} catch (IOException e) {
			throw new DistributedOperationException("The value could not be serialized", e); //$NON-NLS-1$
		}
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	public T deserialize(byte[] serializedOutput) throws DistributedOperationException {
		try {
			ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(serializedOutput), classLoader);
			try {
				return (T) in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DistributedOperationException("The value could not be deserialized", e); //$NON-NLS-1$
		} catch (ClassNotFoundException e) {
			throw new DistributedOperationException("The value could not be deserialized", e); //$NON-NLS-1$
		}
	}

	private static final class LoaderObjectInputStream extends ObjectInputStream {
		private final ClassLoader loader;

		LoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
			super(in);
			this.loader = loader;
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			if (loader != null) {
				try {
					return Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException e) {
					// fall back to the default resolution (primitive and system classes)
				}
			}
			return super.resolveClass(desc);
		}
	}
}
