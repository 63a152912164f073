/** Marks the screens that hold their own images. */
public interface ImageBank
{
}
