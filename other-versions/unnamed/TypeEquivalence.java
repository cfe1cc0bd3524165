/*
 * Decides the structural equality of two types through a TypeCheckerContext. areEqualTypes accepts
 * identical references, then compares simple types directly, or flexible types bound by bound.
 * areEqualSimpleTypes checks argument count, nullability markers and constructors, then each
 * argument, recursing into areEqualTypes for arguments that are not star projections.
 */
package unnamed;

public abstract class TypeEquivalence {
    public static boolean areEqualSimpleTypes(TypeCheckerContext context, SimpleTypeRef a, SimpleTypeRef b) {
        // The cheap checks come first, so types that differ in argument count, nullability or
        // constructor are rejected before any argument is visited.
        if (context.argumentsCount(a) != context.argumentsCount(b)) {
            return false;
        }
        if (context.isMarkedNullable(a) != context.isMarkedNullable(b)) {
            return false;
        }
        if (context.isDefinitelyNotNull(a) != context.isDefinitelyNotNull(b)) {
            return false;
        }
        if (!context.areEqualTypeConstructors(context.typeConstructor(a), context.typeConstructor(b))) {
            return false;
        }
        // When the context reports identical arguments, the loop is skipped; otherwise arguments
        // are compared by position, which works because the counts already match.
        if (context.identicalArguments(a, b)) {
            return true;
        }
        int count = context.argumentsCount(a);
        for (int i = 0; i < count; i++) {
            TypeArgumentRef argA = context.getArgument(a, i);
            TypeArgumentRef argB = context.getArgument(b, i);
            if (context.isStarProjection(argA) != context.isStarProjection(argB)) {
                return false;
            }
            // Two star projections are equal at that position with nothing more to compare;
            // otherwise both the variance and the argument types must match.
            if (!context.isStarProjection(argA)) {
                if (context.getVariance(argA) != context.getVariance(argB)) {
                    return false;
                }
                ArgumentTypeRef typeA = context.getType(argA);
                ArgumentTypeRef typeB = context.getType(argB);
                if (!areEqualTypes(context, typeA, typeB)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean areEqualTypes(TypeCheckerContext context, TypeRef a, TypeRef b) {
        if (a == b) {
            return true;
        }
        ResolvedSimpleTypeRef simpleA = context.asSimpleType(a);
        ResolvedSimpleTypeRef simpleB = context.asSimpleType(b);
        // When either type is not simple, both must be flexible; a simple type compared with a
        // flexible one is unequal, since one asFlexibleType result is then null.
        if (simpleA == null || simpleB == null) {
            // Flexible types are equal when both of their bounds are.
            FlexibleTypeRef flexibleA = context.asFlexibleType(a);
            FlexibleTypeRef flexibleB = context.asFlexibleType(b);
            return flexibleA != null && flexibleB != null && areEqualSimpleTypes(context, context.lowerBound(flexibleA), context.lowerBound(flexibleB)) && areEqualSimpleTypes(context, context.upperBound(flexibleA), context.upperBound(flexibleB));
        }
        return areEqualSimpleTypes(context, simpleA, simpleB);
    }
}
