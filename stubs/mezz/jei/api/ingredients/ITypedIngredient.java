// Stand-in for JEI's ITypedIngredient: an ingredient with its type.
package mezz.jei.api.ingredients;

public interface ITypedIngredient<T> {
    IIngredientType<T> getType();

    T getIngredient();

    static <T> ITypedIngredient<T> of(IIngredientType<T> type, T ingredient) {
        return new ITypedIngredient<>() {
            @Override
            public IIngredientType<T> getType() {
                return type;
            }

            @Override
            public T getIngredient() {
                return ingredient;
            }
        };
    }
}
