/*
 * A Function1 that takes a Long argument. It calls StepRunner.run on the owner's target with the
 * stored duration, easing, spec and follow-up function, then returns Unit. A wrong argument type
 * or target type throws ClassCastException.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class EasedStep implements Function1<Object, Object> {
    public final float duration;
    public final EasingCurve easing;
    public final Function1<Object, Object> next;
    public final StepSpec spec;
    public final StepOwner owner;

    public EasedStep(StepOwner owner, float duration, EasingCurve easing, StepSpec spec, Function1<Object, Object> next) {
        this.owner = owner;
        this.duration = duration;
        this.easing = easing;
        this.spec = spec;
        this.next = next;
    }

    @Override
    public Object invoke(Object obj) {
        StepRunner.run((StepTarget) this.owner.target, (Long) obj, this.duration, this.easing, this.spec, this.next);
        return Unit.INSTANCE;
    }
}
