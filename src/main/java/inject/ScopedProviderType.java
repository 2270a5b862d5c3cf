package inject;

public interface ScopedProviderType<T> extends oe.a_2<T> {

}
