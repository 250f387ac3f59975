var i18n = {
    en: {},
    fr: {
        "Kodi / XBMC media center": "Centre multimédia Kodi / XBMC",
        "Enable remote control via HTTP in Kodi's settings.": "Activez le contrôle à distance par HTTP dans les réglages de Kodi.",
        "Address": "Adresse",
        "Login": "Identifiant",
        "Password": "Mot de passe",
        "Connecting...": "Connexion...",
        "Please enter the address": "Veuillez saisir l'adresse",
        "Could not reach Kodi": "Kodi est injoignable",
        "Connected to Kodi": "Connecté à Kodi",
        "Refresh": "Rafraîchissement",
        "Media": "Multimédia"
    }
};
