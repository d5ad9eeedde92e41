import javax.microedition.lcdui.Image;

/**
 * The picture an ImageItem shows: a decoded image and, when it came as data, the encoded bytes
 * it can be decoded from again after the decoded image was dropped to free memory.
 */
final class ImageSource
{
	/** The decoded image, or null while dropped. */
	Image image;

	/** The encoded image (PNG, JPEG, ...), or null for an image made in memory. */
	byte[] data;

	/** Stamp of the picture: the server's image id, or 0 for a local picture. */
	long stamp;

	ImageSource(Image image, long stamp)
	{
		this.image = image;
		this.data = null;
		this.stamp = stamp;
	}

	ImageSource(byte[] data, long stamp)
	{
		this.image = null;
		this.data = data;
		this.stamp = stamp;
	}

	/** The image, decoded again from the data when it was dropped; null when there is none. */
	Image getImage()
	{
		if (image == null && data != null)
			image = ImageItem.decode(data);
		return image;
	}

	int getWidth()
	{
		Image i = getImage();
		return i == null ? 0 : i.getWidth();
	}

	int getHeight()
	{
		Image i = getImage();
		return i == null ? 0 : i.getHeight();
	}

	/** Drops the decoded image when it can be decoded again; returns the bytes freed (estimate). */
	int release()
	{
		if (image == null || data == null)
			return 0;
		int bytes = image.getWidth() * image.getHeight() * 2;
		image = null;
		return bytes;
	}

	/** Bytes held: the encoded data, or an estimate of the decoded image. */
	int size()
	{
		if (data != null)
			return data.length;
		if (image != null)
			return image.getWidth() * image.getHeight() * 2;
		return 0;
	}
}
