// Stand-in for blcjava.util.function.Consumer: the java.util.function.Consumer backport of the AisLib fork.
package blcjava.util.function;

public interface Consumer<T> extends java.util.function.Consumer<T>
{
}
