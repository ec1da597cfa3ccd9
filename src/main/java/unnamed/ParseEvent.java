package unnamed;

import java.util.Vector;

/**
 * Событие парсинга данных.
 */
public class ParseEvent {

	/**
	 * The default -1 is left unchanged by anything in this class.
	 */
	int position = -1;

    /**
	 * Тип события.
	 */
	private int type;

    /**
	 * Текст события.
	 */
	private String text;

    /**
	 * Создать новое событие.
	 * @param type
	 * @param text
	 */
	public ParseEvent(final int type, final String text) {
		this.type = type;
		this.text = text;
	}

	/**
	 * Получить тип события.
	 * @return
	 */
	public final int getType() {
		return type;
	}

	/**
	 * Получить атрибут с указанным именем и пустым пространством имен.
	 * @return атрибут или null, если не найден
	 */
	public final Attribute getAttribute(final String name) {
	    // Получить вектор с атрибутами
        final Vector attributes = getAttributes();
        // Only attributes with an empty namespace match, so a namespaced attribute with the same
        // name is skipped.
        final String namespace = "";
        // On the base class this throws, because getAttributes is called first.
        final int count = getAttributeCount();
        for (int i = 0; i < count; i++) {
            final Attribute attribute = (Attribute) attributes.elementAt(i);
            if (attribute.getName().equals(name) && namespace.equals(attribute.getNamespace())) {
                return attribute;
            }
        }
        return null;
	}

	/**
	 * Получить количество атрибутов события.
	 * @return
	 */
	public final int getAttributeCount() {
		final Vector attributes = getAttributes();
		// A subclass may return null here, which counts as zero attributes.
		return attributes == null ? 0 : attributes.size();
	}
	
	/**
	 * Получить атрибуты события. Базовое событие их не поддерживает.
	 * @return
	 */
	public Vector getAttributes() {
		// Subclasses that carry attributes must override this method; otherwise getAttribute and
		// getAttributeCount throw as well.
		throw new RuntimeException("Method not supported for the given event type!");
	}

	/**
	 * Получить имя события. У базового события его нет.
	 * @return
	 */
	public String getName() {
		return null;
	}

    public final String getText() {
        return text;
    }

    public String toString() {
        return "ParseEvent type=" + type + " text='" + text + "'";
    }

}
