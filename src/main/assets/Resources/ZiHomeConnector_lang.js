var i18n = {
    en: {},
    fr: {
        "ZiHome box": "Box ZiHome",
        "Local address": "Adresse locale", "Remote address": "Adresse distante",
        "Login": "Identifiant", "Password": "Mot de passe",
        "Connecting...": "Connexion...", "Please enter the address": "Veuillez saisir l'adresse",
        "Could not reach the ZiHome box": "La box ZiHome est injoignable",
        "Connected to": "Connecté à",
        "Show devices without room": "Afficher les équipements sans pièce", "Refresh": "Rafraîchissement"
    }
};
