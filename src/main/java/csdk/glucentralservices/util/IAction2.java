package csdk.glucentralservices.util;

public interface IAction2<A, B> {
  void apply(A a, B b);
}
